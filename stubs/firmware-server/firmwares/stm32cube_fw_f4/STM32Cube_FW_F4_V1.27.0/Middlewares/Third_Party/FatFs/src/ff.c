/* ff.c: sample firmware source */
void ff_sample(void) {}
