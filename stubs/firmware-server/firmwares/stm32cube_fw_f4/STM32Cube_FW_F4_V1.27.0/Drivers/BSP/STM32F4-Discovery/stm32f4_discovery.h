/* stm32f4_discovery.h: sample firmware header */
#define STM32F4_DISCOVERY_H
