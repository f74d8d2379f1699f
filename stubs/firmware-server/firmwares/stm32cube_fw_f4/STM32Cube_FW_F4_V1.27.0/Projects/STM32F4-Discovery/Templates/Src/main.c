/* main.c: sample firmware source */
#include "main.h"
int main(void) { for(;;); }
