/* stm32f4xx_fmc.c: sample firmware source */
void FMC_sample(void) {}
