/* stm32f4xx_hal_msp_template.c: sample firmware source */
void HAL_MspInit(void) {}
