/* StdPeriph configuration: the peripheral drivers in use */
#ifndef __STM32F4xx_CONF_H
#define __STM32F4xx_CONF_H

#include "stm32f4xx_gpio.h"

#define assert_param(expr) ((void)0)

#endif
