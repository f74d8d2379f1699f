/* stm32f4xx.h: sample firmware header */
#define STM32F4XX_H
