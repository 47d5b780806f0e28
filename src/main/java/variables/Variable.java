package variables;

import java.io.Serializable;

/**
 * A variable offered in the variable dialog: the name that is inserted and the text shown for it.
 * Tasker describes a variable as "%name\nLabel\nDescription"; only its first line is the name.
 */
public class Variable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;

    public Variable(final String name, final String description) {
        this.name = name.split("\n", 2)[0];
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
