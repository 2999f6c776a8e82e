/*
 * Reads a category name whose length is given by the two decimal digits before it.
 */
package com.alvovik.peeem.service.protocol;

import java.io.IOException;

/*
Category length 2
Category
 */
public class AGP extends CMD {
    public String category;

    @Override
    public void parseCommand() throws IOException {
        category = getString(getInt(2));
    }
}
