/*
 * JPA entity stored by the DAO tests. Its id is generated when a row is inserted. orderId has no
 * setter, so it stays null on every row, which the addNull queries rely on.
 */
package com.h3c.oasis.o2oserver.common;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The entity of the DAO tests.
 */
@Entity
public class Item {
    /**
     * Null until insert assigns the generated value, which getId then returns.
     */
    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private int amount;

    private Long orderId;

    /**
     * The no-argument constructor lets Hibernate create instances when it loads rows.
     */
    public Item() {
    }

    public Item(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAmount() {
        return amount;
    }
}
