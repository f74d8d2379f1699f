/* stm32f4xx_hal.c: sample firmware source */
void stm32f4xx_hal_sample(void) {}
