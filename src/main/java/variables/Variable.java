package variables;

import java.io.Serializable;

/**
 * A variable offered in the variable dialog: the name that is inserted and the text shown for it.
 */
public class Variable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;

    public Variable(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
