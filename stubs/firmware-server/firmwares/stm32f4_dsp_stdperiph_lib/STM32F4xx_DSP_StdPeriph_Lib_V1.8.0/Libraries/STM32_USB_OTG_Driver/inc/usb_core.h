/* usb_core.h: sample firmware header */
#define USB_CORE_H
