/*
 * Single-method callback that hands the implementer a DocumentDetailEntity through OnDelete.
 */
package by.evmetia.tsd.global.interfaces;

import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;

public interface OnDeleteImageCommentListener {
    void OnDelete(DocumentDetailEntity entity);
}
