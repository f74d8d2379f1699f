/* stm32l4xx_hal.c: sample firmware source */
void stm32l4xx_hal_sample(void) {}
