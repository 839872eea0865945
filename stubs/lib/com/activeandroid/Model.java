// Stand-in for ActiveAndroid's com.activeandroid.Model (the library is not served by any reachable
// registry). Written from the callers: getId, save, delete and getMany.
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.List;

/**
 * Base of every stored class. The id is null until the model is saved or loaded from its table.
 * Subclasses need a no-arg constructor (any visibility) to be loaded back.
 */
public abstract class Model {
    private Long id;

    public Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    /**
     * Inserts the row, or replaces it when the model already has an id.
     *
     * @return the row id, also returned by getId() from now on
     */
    public Long save() {
        // Uses INSERT OR REPLACE, while ActiveAndroid inserts when the id is null and otherwise
        // updates the existing row.
        TableInfo.of(getClass()).save(this);
        return id;
    }

    /**
     * Deletes this model's row. The id is kept.
     */
    public void delete() {
        TableInfo.of(getClass()).delete(this);
    }

    /**
     * Rows of the given type whose foreignKey column holds this model's id.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(TableInfo.quote(foreignKey) + " = ?", getId()).execute();
    }
}
