/*
 * Callback taking a resource id, a document id and a boxed, nullable position.
 */
package by.evmetia.tsd.global.interfaces;

public interface OnDotsMenuClickListener {
    void OnDotsMenuClick(int resourceId, long documentId, Integer position);
}
