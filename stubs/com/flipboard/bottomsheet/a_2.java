// Stand-in for the maker's bottom-sheet library: BaseViewTransformer, the transformer that callers
// subclass.
package com.flipboard.bottomsheet;

public abstract class a_2 implements c_2 {
}
