/* usbd_core.h: sample firmware header */
#define USBD_CORE_H
