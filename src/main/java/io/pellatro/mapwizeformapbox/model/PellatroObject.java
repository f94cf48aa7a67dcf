/*
 * Common read contract for named map objects: id, alias, name, icon, universes and per-language
 * translations.
 */
package io.pellatro.mapwizeformapbox.model;

import java.util.List;

public interface PellatroObject {
    public List<Universe> getUniverses();

    public String getId();
    public String getAlias();
    public String getName();
    public String getIcon();

    public List<Translation> getTranslations();
    public Translation getTranslation(String language);
}
