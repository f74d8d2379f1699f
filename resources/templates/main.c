/**
 * The main program, made with the project: fill it in.
 */
${include}
int main(void)
{
	for(;;);
}
