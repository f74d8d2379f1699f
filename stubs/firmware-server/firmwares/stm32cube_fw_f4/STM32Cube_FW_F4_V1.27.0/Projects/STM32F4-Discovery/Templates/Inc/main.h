/* main.h: sample firmware header */
#include "stm32f4xx_hal.h"
