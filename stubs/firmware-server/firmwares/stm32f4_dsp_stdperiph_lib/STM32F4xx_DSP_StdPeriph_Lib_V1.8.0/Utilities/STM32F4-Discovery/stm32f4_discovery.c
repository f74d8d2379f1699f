/* stm32f4_discovery.c: sample firmware source */
void stm32f4_discovery_sample(void) {}
