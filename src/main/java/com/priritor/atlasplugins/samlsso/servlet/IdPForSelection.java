package com.priritor.atlasplugins.samlsso.servlet;

import java.util.Comparator;

/**
 * An IdP as the IdP selection page shows it.
 */
public class IdPForSelection {

    public static final Comparator<IdPForSelection> BY_WEIGHT =
            Comparator.comparing(IdPForSelection::getWeight, Comparator.nullsLast(Comparator.naturalOrder()));
    public static final Comparator<IdPForSelection> BY_NAME =
            Comparator.comparing(IdPForSelection::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));

    private final String ssoUrl;
    private final String name;
    private final String description;
    private final Integer id;
    private final Integer weight;

    public IdPForSelection(String ssoUrl, String name, String description, Integer id, Integer weight) {
        this.ssoUrl = ssoUrl;
        this.name = name;
        this.description = description;
        this.id = id;
        this.weight = weight;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public Integer getWeight() {
        return weight;
    }
}
