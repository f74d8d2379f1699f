/* stm32f4xx_hal.h: sample firmware header */
#define STM32F4XX_HAL_H
