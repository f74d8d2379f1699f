/* stm32l4xx.h: sample firmware header */
#define STM32L4XX_H
