/* usbd_core.c: sample firmware source */
void usbd_core_sample(void) {}
