/* stm32l476g_eval.h: sample firmware header */
#define STM32L476G_EVAL_H
