/* Input program for the CPAchecker stand-in (stubs/test-input): it calls reach_error, so the
   verdict is FALSE. */
void reach_error(void) {}

int main(void) {
  int x = 0;
  while (x < 5) {
    x++;
  }
  if (x == 5) {
    reach_error();
  }
  return 0;
}
