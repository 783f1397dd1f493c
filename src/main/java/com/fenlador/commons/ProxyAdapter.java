/*
 * Wraps another Adapter and forwards each Adapter method to it unchanged, so a subclass may
 * override selected methods and inherit the rest. Every forwarded call reads its target through
 * getAdapter rather than the field, so overriding getAdapter redirects all of them, and setAdapter
 * can swap the target at any time.
 */
package com.fenlador.commons;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Adapter delegating every call to a wrapped adapter
 */
public class ProxyAdapter implements Adapter {

    /**
     * Stays null until the constructor calls setAdapter; every forwarded call needs it non-null.
     */
    protected Adapter adapter = null;


    /**
     * Par défaut, défini l'adapter
     * @param adapter
     */
    public ProxyAdapter(Adapter adapter) {
        // Goes through the setter, so a subclass override of setAdapter also runs here.
        this.setAdapter(adapter);
    }


    /**
     * Getter : adapter
     */
    public Adapter getAdapter() {
        return this.adapter;
    }

    /**
     * Setter : adapter
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }


    /**
     * Transmission à l'adapter
     * @return int
     */
    @Override
    public int getCount() {
        return this.getAdapter().getCount();
    }

    @Override
    public Object getItem(int position) {
        return this.getAdapter().getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return this.getAdapter().getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return this.getAdapter().getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.getAdapter().getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return this.getAdapter().getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return this.getAdapter().hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return this.getAdapter().isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are attached to the wrapped adapter itself, so after setAdapter they stay on
        // the old one.
        this.getAdapter().registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.getAdapter().unregisterDataSetObserver(observer);
    }
}
