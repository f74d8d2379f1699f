/* stm32l4xx_hal.h: sample firmware header */
#define STM32L4XX_HAL_H
