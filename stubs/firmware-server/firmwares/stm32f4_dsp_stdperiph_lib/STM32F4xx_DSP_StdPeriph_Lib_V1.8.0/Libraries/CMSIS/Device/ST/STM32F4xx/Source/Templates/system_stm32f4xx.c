/* system_stm32f4xx.c: sample firmware source */
void system_stm32f4xx_sample(void) {}
