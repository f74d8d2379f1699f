/* system_stm32l4xx.c: sample firmware source */
void system_stm32l4xx_sample(void) {}
