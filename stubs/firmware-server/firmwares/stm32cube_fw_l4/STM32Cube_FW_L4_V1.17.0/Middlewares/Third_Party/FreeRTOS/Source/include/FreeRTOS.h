/* FreeRTOS.h: sample firmware header */
#define FREERTOS_H
