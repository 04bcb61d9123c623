// Stand-in for kotlin.NoWhenBranchMatchedException: extends it.
package R0

class b_2 : NoWhenBranchMatchedException()
