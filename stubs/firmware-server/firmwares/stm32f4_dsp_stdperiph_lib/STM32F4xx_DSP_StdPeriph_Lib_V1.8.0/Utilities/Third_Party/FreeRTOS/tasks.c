/* tasks.c: sample firmware source */
void tasks_sample(void) {}
