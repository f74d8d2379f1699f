/* stm32f4xx_hal.c: sample firmware source (patch 1.27.1) */
void stm32f4xx_hal_sample(void) {}
