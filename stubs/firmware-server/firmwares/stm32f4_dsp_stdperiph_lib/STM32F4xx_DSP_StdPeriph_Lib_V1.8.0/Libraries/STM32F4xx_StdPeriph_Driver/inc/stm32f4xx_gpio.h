/* stm32f4xx_gpio.h: sample firmware header */
#define STM32F4XX_GPIO_H
