/* Replacement for the Intel INDE Media Pack's AndroidMediaObjectFactory (see MediaComposer); it holds nothing. */
package com.intel.inde.mp.android;

public class AndroidMediaObjectFactory {
}
