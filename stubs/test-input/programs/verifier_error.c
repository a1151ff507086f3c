/* Input program for the CPAchecker stand-in (stubs/test-input): it calls __VERIFIER_error, so the
   verdict is FALSE. */
extern void __VERIFIER_error(void);
extern int __VERIFIER_nondet_int(void);

int main(void) {
  int a = __VERIFIER_nondet_int();
  if (a > 100) {
    __VERIFIER_error();
  }
  return 0;
}
