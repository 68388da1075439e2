# Computes an arithmetic expression given as text. eval() on purpose: the security scan of the
# sample reports it.
ats_return(eval(ats_parameter(0)))
