/* usb_core.c: sample firmware source */
void usb_core_sample(void) {}
