/* Stand-in for the management SDK's data-object base class. */
package com.vmware.vim.binding.impl.vmodl;

import java.io.Serializable;

public class DataObjectImpl implements Serializable {
   private static final long serialVersionUID = 1L;
}
