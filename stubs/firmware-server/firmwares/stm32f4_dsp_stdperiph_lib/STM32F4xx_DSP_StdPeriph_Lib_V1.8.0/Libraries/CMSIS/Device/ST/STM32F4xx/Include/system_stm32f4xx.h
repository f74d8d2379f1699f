/* system_stm32f4xx.h: sample firmware header */
#define SYSTEM_STM32F4XX_H
