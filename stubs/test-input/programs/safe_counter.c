/* Input program for the CPAchecker stand-in (stubs/test-input): it never calls an error function,
   so the verdict is TRUE. */
extern void reach_error(void);

int main(void) {
  int sum = 0;
  for (int i = 0; i < 10; i++) {
    sum += i;
  }
  // reach_error(); is only mentioned in this comment
  return sum == 45 ? 0 : 1;
}
