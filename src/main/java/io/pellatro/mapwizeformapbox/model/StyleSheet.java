/*
 * Groups a named list of StyleClass entries under an id. The list is kept and returned by
 * reference, so changes made through getStyleClasses alter the sheet.
 */
package io.pellatro.mapwizeformapbox.model;

import java.util.List;

public class StyleSheet {
    private String id;
    private String name;
    private List<StyleClass> styleClasses;

    public StyleSheet(String id, String name, List<StyleClass> styleClasses) {
        this.id = id;
        this.name = name;
        this.styleClasses = styleClasses;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<StyleClass> getStyleClasses() {
        return styleClasses;
    }

    @Override
    public String toString() {
        // Relies on each StyleClass's toString for the list part.
        return "StyleSheet{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", styleClasses=" + styleClasses +
                '}';
    }
}
