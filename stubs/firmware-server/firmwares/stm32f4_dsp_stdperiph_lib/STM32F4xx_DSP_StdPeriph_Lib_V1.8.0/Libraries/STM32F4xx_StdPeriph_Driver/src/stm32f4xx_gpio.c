/* stm32f4xx_gpio.c: sample firmware source */
void stm32f4xx_gpio_sample(void) {}
