/*
 * Serves two roles: a list of items indexed from 0 by column(i) and from 1 by get(i), and two
 * parallel arrays of input and output ColumnMeta indexed by marker. set grows both arrays together
 * so they keep one length, which count reports. copy carries over only kind and the bindings,
 * leaving the item list empty. columnInfoUpdated rebuilds the items from the array given to
 * setColumns, so setColumns must come first.
 */
package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.jdbc.sqlserver.ParameterValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ordered set of columns. As a parameter set it holds the input bindings (which 1) and the
 * output bindings (which 2) of each 1-based marker; the statement's paramSets is a ColumnSet of
 * such sets, one per batch row.
 */
public class ColumnSet
{
    public int kind;
    public ColumnMeta[] bindings;
    private ColumnMeta[] outputs;
    private ParameterValue[] columns;
    private final ArrayList<Object> items = new ArrayList<>();

    public ColumnSet()
    {
        this(0);
    }

    public ColumnSet(int count)
    {
        bindings = new ColumnMeta[count];
        outputs = new ColumnMeta[count];
    }

    public ColumnSet copy()
    {
        ColumnSet c = new ColumnSet(0);
        c.kind = kind;
        // The clones are shallow: the ColumnMeta objects are shared with the original, so editing
        // one's fields shows in both, while set on one side leaves the other alone.
        c.bindings = bindings.clone();
        c.outputs = outputs.clone();
        return c;
    }

    public void addColumn(Object column)
    {
        items.add(column);
    }

    public Object get(int i)
    {
        // get(1) is the same item as column(0).
        return items.get(i - 1);
    }

    public Object column(int i)
    {
        return items.get(i);
    }

    public int size()
    {
        return items.size();
    }

    public void setColumns(ParameterValue[] columns)
    {
        this.columns = columns;
    }

    public void columnInfoUpdated()
    {
        items.clear();
        for (ParameterValue c : columns)
            items.add(c);
    }

    public Object column(int i, int which)
    {
        // Out-of-range markers give null rather than throwing, so param or meta of an unset marker
        // returns null.
        if (i < 1 || i > bindings.length)
            return null;
        return which == 2 ? outputs[i - 1] : bindings[i - 1];
    }

    public void set(int i, int which, ColumnMeta meta)
    {
        // With count 2, set(5, ...) grows both arrays to 5 and leaves markers 3 and 4 null.
        if (i > bindings.length)
        {
            bindings = Arrays.copyOf(bindings, i);
            outputs = Arrays.copyOf(outputs, i);
        }
        // which 2 selects the output binding; any other value selects the input.
        if (which == 2)
            outputs[i - 1] = meta;
        else
            bindings[i - 1] = meta;
    }

    public int count()
    {
        return bindings.length;
    }

    public ColumnMeta meta(int i)
    {
        return (ColumnMeta)column(i, 2);
    }

    public ColumnMeta param(int i)
    {
        return (ColumnMeta)column(i, 1);
    }

    public ColumnMeta getDescribedParam(int i)
    {
        // Indexed from 0, unlike param: getDescribedParam(0) gives the same binding as param(1).
        return bindings[i];
    }
}
