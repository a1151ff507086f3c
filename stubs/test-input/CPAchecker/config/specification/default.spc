// Stand-in specification of the CPAchecker stand-in (the verifier VerifierCloud runs):
// calling a function that an ERROR line below names is a property violation.
ERROR call(__VERIFIER_error())
ERROR call(reach_error())
