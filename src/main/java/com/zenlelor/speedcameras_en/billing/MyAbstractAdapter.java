package com.zenlelor.speedcameras_en.billing;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.zenlelor.speedcameras_en.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Merges cursors, lists and single items, each stored under an integer key, into one ListView.
 * Each key's rows are laid out flat by remap(), and every position is resolved through mappatura
 * back to a key and an index inside that key's content.
 */
public abstract class MyAbstractAdapter extends BaseAdapter {

    protected Context mContext;
    /**
     * True when cursors are requeried on content changes.
     */
    protected boolean mAutoRequery;
    /**
     * If set the adapter requeries a cursor when its content changes.
     * Implies {@link #FLAG_REGISTER_CONTENT_OBSERVER}.
     */
    @Deprecated
    public static final int FLAG_AUTO_REQUERY = 0x01;
    public static final int FLAG_REGISTER_CONTENT_OBSERVER = 0x02;
    /**
     * Holds one entry per key, and each key holds exactly one kind of content. An insert whose
     * kind differs from the kind already stored under that key is ignored.
     */
    protected HashMap<Integer, ListContent> mListContent;
    boolean REGISTER_CONTENT_OBSERVER;
    private int mRowViewNumber;
    private String TAG = "MyAbstractCursorAdapter";
    /**
     * Maps each adapter position to its key and inner index. remap() rebuilds it on every insert
     * and whenever a cursor's rows or validity change, and leaves out the rows of invalid cursors.
     */
    private ArrayList<ListItemDetails> mappatura;
    private static final int OBJECT_TYPE_CURSOR = 0;
    private static final int OBJECT_TYPE_LIST = 1;
    private static final int OBJECT_TYPE_SINGLE_ITEM = 2;


    /**
     * Constructor. Uses {@link #FLAG_AUTO_REQUERY}: observers are registered on the cursors
     * and {@link #onContentChanged(int)} requeries them when the content changes.
     *
     * @param context The context where the ListView associated with this adapter is running
     * @param rowViewNumber numero di tipi di riga
     */
    @Deprecated
    public MyAbstractAdapter(Context context, int rowViewNumber) {
        init(context, rowViewNumber, FLAG_AUTO_REQUERY);
    }

    /**
     * Constructor.
     *
     * @param context The context where the ListView associated with this adapter is running
     * @param rowViewNumber numero di tipi di riga
     * @param flags   Flags used to determine the behavior of the adapter.
     */
    public MyAbstractAdapter(Context context, int rowViewNumber, int flags) {
        init(context, rowViewNumber, flags);
    }

    /**
     * Constructor. Equivalent to {@link #MyAbstractAdapter(Context, int, int)} with
     * {@link #FLAG_AUTO_REQUERY} if autoRequery is true, otherwise with
     * {@link #FLAG_REGISTER_CONTENT_OBSERVER}.
     *
     * @param context The context where the ListView associated with this adapter is running
     * @param rowViewNumber numero di tipi di riga
     * @param autoRequery whether cursors are requeried on content changes
     */
    public MyAbstractAdapter(Context context, int rowViewNumber, boolean autoRequery) {
        init(context, rowViewNumber,
                autoRequery ? FLAG_AUTO_REQUERY : FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /**
     * @deprecated Don't use this, use {@link #init(android.content.Context, int,
     * int)} instead.
     */
    @Deprecated
    protected void init(Context context, int rowViewNumber, boolean autoRequery) {
        init(context, rowViewNumber, autoRequery ? FLAG_AUTO_REQUERY : FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /**
     * Example: flags 0x01 becomes 0x03, so observers are registered and cursors are requeried.
     * Flags 0x02 registers observers without requery, and flags 0 registers neither.
     */
    void init(Context context, int rowViewNumber, int flags) {
        if ((flags & FLAG_AUTO_REQUERY) == FLAG_AUTO_REQUERY) {
            flags |= FLAG_REGISTER_CONTENT_OBSERVER;
            mAutoRequery = true;
        } else {
            mAutoRequery = false;
        }
        mRowViewNumber = rowViewNumber;
        mListContent = new HashMap<Integer, ListContent>();
        mappatura = new ArrayList<ListItemDetails>();
        mContext = context;
        if ((flags & FLAG_REGISTER_CONTENT_OBSERVER) == FLAG_REGISTER_CONTENT_OBSERVER) {
            REGISTER_CONTENT_OBSERVER = true;
        } else {
            REGISTER_CONTENT_OBSERVER = false;
        }


    }

    /**
     * Adds up only the entries whose DataValid is true. A cursor invalidated through its
     * DataSetObserver therefore contributes no rows here.
     */
    @Override
    public int getCount() {
        int QntElementi = 0;
        if (mListContent != null) {
            for (Map.Entry<Integer, ListContent> TempEntry : mListContent.entrySet()) {
                if (TempEntry.getValue().DataValid) {
                    QntElementi = QntElementi + TempEntry.getValue().Count();
                }
            }
        }
        Main.logWrite(TAG, "IL NUMERO DI ELEMENTI è " + QntElementi);
        return QntElementi;
    }

    /**
     * {@inheritDoc}
     *
     * Per un Cursor ritorna il Cursor posizionato sulla riga, per una lista l'elemento della lista,
     * per un singolo elemento l'oggetto stesso.
     */
    @Override
    public Object getItem(int position) {
        Object ToReturn = null;
        if (mListContent != null)
            switch (mappatura.get(position).mTypeContent) {
                // The cursor is shared by all of its rows. The returned object is positioned on
                // this row only until the next call moves it.
                case OBJECT_TYPE_CURSOR:
                    if (!mListContent.get(mappatura.get(position).mIdContent).DataValid) {
                        throw new IllegalStateException("this should only be called when the cursor is valid");
                    }
                    ((Cursor) mListContent.get(mappatura.get(position).mIdContent).Content).moveToPosition(mappatura.get(position).mInContentId);
                    ToReturn = mListContent.get(mappatura.get(position).mIdContent).Content;
                    break;
                case OBJECT_TYPE_LIST:
                    ToReturn = ((ArrayList) mListContent.get(mappatura.get(position).mIdContent).Content).get(mappatura.get(position).mInContentId);
                    break;
                case OBJECT_TYPE_SINGLE_ITEM:
                    ToReturn = mListContent.get(mappatura.get(position).mIdContent).Content;
                    break;
            }
        return ToReturn;
    }

    /**
     * Ritorna il tipo di view scelto all'inserimento per la posizione data
     */
    public int getViewType(int position) {
        return mappatura.get(position).mTypeView;
    }

    @Override
    public long getItemId(int position) {
        if (mappatura.size() > position) {
            // Positions of lists and single items serve directly as their ids. Cursor rows use the
            // value of their "_id" column instead.
            if (mListContent != null && mListContent.get(mappatura.get(position).mIdContent).Content != null && mListContent.get(mappatura.get(position).mIdContent).Type != OBJECT_TYPE_CURSOR) {
                return position;
            } else {
                // Returns 0 when the position is outside mappatura, when the cursor is null or
                // invalid, or when the move fails.
                if (mListContent != null && mListContent.get(mappatura.get(position).mIdContent).Content != null && mListContent.get(mappatura.get(position).mIdContent).DataValid) {
                    if (((Cursor) mListContent.get(mappatura.get(position).mIdContent).Content).moveToPosition(mappatura.get(position).mInContentId)) {
                        return ((Cursor) mListContent.get(mappatura.get(position).mIdContent).Content).getLong(mListContent.get(mappatura.get(position).mIdContent).rowIDColumn);
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return mappatura.get(position).mIsEnabled;
    }

    @Override
    public boolean hasStableIds() {
        // Lists and single items take their position as id, which shifts as content is inserted.
        return false;
    }

    /**
     * Called when the content of the cursor stored under the given key has changed.
     * <p/>
     * If auto requery is enabled and the cursor is open, this method calls
     * {@link android.database.Cursor#requery()} on the cursor and updates its validity.
     */
    protected void onContentChanged(int key) {
        // Only cursor entries are requeried. The requery result becomes the entry's validity, so a
        // failed requery marks the key invalid.
        if (mListContent.containsKey(key) && mListContent.get(key).Type == OBJECT_TYPE_CURSOR) {
            if (mAutoRequery && mListContent.get(key).Content != null && !((Cursor) mListContent.get(key).Content).isClosed()) {
                mListContent.get(key).DataValid = ((Cursor) mListContent.get(key).Content).requery();
            }
        }
    }

    /**
     * Create a new view for a row in the list after getting an object from the list or a Cursor
     *
     * @param context Interface to global information about an application environment.
     * @param parent  The ViewGroup into which the new View will be added.
     * @param viewToCreate The view to create, it is based on the number chosen during insertion
     * @return A new View for a row.
     */

    public abstract View newItemView(Context context, ViewGroup parent, int viewToCreate);

    /**
     * Bind an existing view to an object from the list. This method is called by {@link #getView}.
     *
     * @param view An existing view, returned earlier by
     *             {@link #newItemView}.
     * @param context The context where the ListView associated with this adapter is running
     * @param obj l'elemento della lista o l'oggetto singolo
     * @param viewToCreate The view to create, it is based on the number chosen during insertion
     */
    public abstract void bindItemView(View view, Context context, Object obj, int viewToCreate);

    public abstract void bindItemCursorView(View view, Context context, Cursor cursor, int viewToCreate);

    /**
     * ListView expects every value from getItemViewType to lie in 0..mRowViewNumber-1. ViewType
     * values passed to the insert methods must respect this range.
     */
    @Override
    public int getViewTypeCount() {
        return mRowViewNumber;
    }

    @Override
    public int getItemViewType(int position) {
        Main.logWrite(TAG, "alla posizione "+position+"ho "+mappatura.get(position).mTypeView);
        return mappatura.get(position).mTypeView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Main.logWrite(TAG, "positione vale:" + position);
        View v = null;
        Main.logWrite(TAG, "il tipo vale" + mappatura.get(position).mTypeContent);
        switch (mappatura.get(position).mTypeContent) {
            case OBJECT_TYPE_CURSOR:
                if (!mListContent.get(mappatura.get(position).mIdContent).DataValid) {
                    throw new IllegalStateException("this should only be called when the cursor is valid");
                }
                if (!((Cursor) mListContent.get(mappatura.get(position).mIdContent).Content).moveToPosition(mappatura.get(position).mInContentId)) {
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                }
                // ListView hands back a convertView only of the same item view type, so reusing it
                // without a type check is consistent with getItemViewType.
                if (convertView == null) {
                    v = newItemView(mContext, parent, mappatura.get(position).mTypeView);
                } else {
                    v = convertView;
                }
                bindItemCursorView(v, mContext, (Cursor) mListContent.get(mappatura.get(position).mIdContent).Content, mappatura.get(position).mTypeView);
                break;
            case OBJECT_TYPE_LIST:
                if (convertView == null) {
                    v = newItemView(mContext, parent, mappatura.get(position).mTypeView);
                } else {
                    v = convertView;
                }
                Object TempLista = ((ArrayList) mListContent.get(mappatura.get(position).mIdContent).Content).get(mappatura.get(position).mInContentId);
                bindItemView(v, mContext, TempLista, mappatura.get(position).mTypeView);
                break;
            case OBJECT_TYPE_SINGLE_ITEM:
                if (convertView == null) {
                    v = newItemView(mContext, parent, mappatura.get(position).mTypeView);
                } else {
                    v = convertView;
                }
                Object TempOggetto = mListContent.get(mappatura.get(position).mIdContent).Content;
                bindItemView(v, mContext, TempOggetto, mappatura.get(position).mTypeView);
                break;
        }
        return v;
    }

    /**
     * Aggiunge o sostituisce un Cursor con la chiave data; ritorna il Cursor precedente
     */
    public Cursor insertCursor(int Id, Cursor TempCursor, boolean CloseOld, int ViewType, boolean IsEnabled) {
        Cursor ToReturn = null;
        // Replacing works only when the key is absent or already holds a cursor. Otherwise nothing
        // changes and null is returned.
        if (!(mListContent.containsKey(Id)) || mListContent.get(Id).Type == OBJECT_TYPE_CURSOR) {
            // Passing the cursor already stored under this key is a no-op that returns null. The
            // old cursor is therefore never closed or returned in that case.
            if (!(mListContent.containsKey(Id)) || (TempCursor != mListContent.get(Id).Content)) {
                if (mListContent.containsKey(Id) && mListContent.get(Id).Type == OBJECT_TYPE_CURSOR) {
                    ToReturn = (Cursor) mListContent.get(Id).Content;
                    Main.logWrite(TAG, "MODIFICA VECCHIO CURSORE");
                    if (ToReturn != null) {
                        // Observers are removed from the old cursor before its entry is dropped,
                        // so its later changes no longer call back into this key.
                        if (mListContent.get(Id).changeObserver != null) {
                            ((Cursor) mListContent.get(Id).Content).unregisterContentObserver(mListContent.get(Id).changeObserver);
                        }
                        if (mListContent.get(Id).dataSetObserver != null) {
                            ((Cursor) mListContent.get(Id).Content).unregisterDataSetObserver(mListContent.get(Id).dataSetObserver);
                        }
                    }
                    mListContent.remove(Id);
                }
                ChangeObserver TempChangeObserver = null;
                MyDataSetObserver TempDataSetObserver = null;
                // A null cursor is stored with DataValid false and no observers, and it
                // contributes zero rows.
                int TempRowIDColumn = -1;
                boolean TempDataValid = false;
                if (TempCursor != null) {
                    Main.logWrite(TAG, "numero di elementi nel cursore:" + TempCursor.getCount());
                    if (REGISTER_CONTENT_OBSERVER) {
                        TempChangeObserver = new ChangeObserver(Id);
                        TempDataSetObserver = new MyDataSetObserver(Id);
                        TempCursor.registerContentObserver(TempChangeObserver);
                        TempCursor.registerDataSetObserver(TempDataSetObserver);
                    }
                    // Cursors without an "_id" column make this throw IllegalArgumentException,
                    // since getItemId reads that column.
                    TempRowIDColumn = TempCursor.getColumnIndexOrThrow("_id");
                    TempDataValid = true;
                } else {
                    Main.logWrite(TAG, "il cursore è nullo" + TempDataValid);
                }
                Main.logWrite(TAG, "DATA VALIDE è " + TempDataValid);
                mListContent.put(Id, new ListContent(Id, OBJECT_TYPE_CURSOR, TempCursor, ViewType, IsEnabled, TempDataValid, TempRowIDColumn, TempChangeObserver, TempDataSetObserver));
                // The mapping and the invalidation are done before the old cursor is closed, so
                // the ListView is never pointed at a closed cursor.
                remap();
                notifyDataSetInvalidated();
                // The old cursor is still returned when closed here. The caller must not use it
                // after passing CloseOld true.
                if (CloseOld) {
                    if (ToReturn != null) {
                        ToReturn.close();
                    }
                }
            }
        }
        return ToReturn;
    }

    /**
     * Aggiunge una lista al posto di un Cursor; ritorna la lista precedente con la stessa chiave
     */
    public ArrayList<Object> insertList(int Id, ArrayList<Object> TempObject, int ViewType, boolean IsEnabled) {
        ArrayList<Object> ToReturn = null;
        // Replacing works only when the key is absent or already holds a list. The same ArrayList
        // instance passed again is a no-op, so in-place edits to it are not remapped by this call.
        if (!(mListContent.containsKey(Id)) || mListContent.get(Id).Type == OBJECT_TYPE_LIST) {
            if (!(mListContent.containsKey(Id)) || (TempObject != mListContent.get(Id).Content)) {
                if (mListContent.containsKey(Id) && mListContent.get(Id).Type == OBJECT_TYPE_LIST) {
                    ToReturn = (ArrayList<Object>) mListContent.get(Id).Content;
                    mListContent.remove(Id);
                }
                mListContent.put(Id, new ListContent(Id, OBJECT_TYPE_LIST, TempObject, ViewType, IsEnabled));
                remap();
                notifyDataSetInvalidated();
            }
        }
        return ToReturn;
    }

    /**
     * Aggiunge un singolo elemento, mostrato come una sola riga; ritorna l'elemento precedente
     * con la stessa chiave
     */
    public Object insertItem(int Id, Object Object, int ViewType, boolean IsEnabled) {
        Object ToReturn = null;
        // Replacing works only when the key is absent or already holds a single item. Otherwise
        // null is returned and nothing changes.
        if (!(mListContent.containsKey(Id)) || mListContent.get(Id).Type == OBJECT_TYPE_SINGLE_ITEM) {
            if (!(mListContent.containsKey(Id)) || (Object != mListContent.get(Id).Content)) {
                if (mListContent.containsKey(Id) && mListContent.get(Id).Type == OBJECT_TYPE_SINGLE_ITEM) {
                    ToReturn = mListContent.get(Id).Content;
                    mListContent.remove(Id);
                }
                mListContent.put(Id, new ListContent(Id, OBJECT_TYPE_SINGLE_ITEM, Object, ViewType, IsEnabled));
                remap();
                notifyDataSetInvalidated();
            }
        }
        return ToReturn;
    }

    /**
     * Example: key 1 holding a 3-row cursor and key 2 holding one item give four positions, (0,1),
     * (1,1), (2,1) and (0,2), grouped by key.
     */
    private void remap() {
        mappatura = new ArrayList<ListItemDetails>();
        // Keys are visited in HashMap iteration order, which is not tied to insertion order. The
        // grouping of rows by key is stable, but the order of the groups is not chosen by the
        // caller.
        for (Map.Entry<Integer, ListContent> ElementoInComposizione : mListContent.entrySet()) {
            switch (ElementoInComposizione.getValue().Type) {
                case OBJECT_TYPE_CURSOR:
                    Main.logWrite(TAG, "numero elementi +" + String.valueOf(ElementoInComposizione.getValue().Count()));
                    // An invalid cursor's rows are left out, as getCount leaves them out.
                    for (int i = 0; ElementoInComposizione.getValue().DataValid && i < ElementoInComposizione.getValue().Count(); i++) {
                        Main.logWrite(TAG, "INSERISCO IL CURSORE ALLA POSIZIONE " + i + " con chiave " + ElementoInComposizione.getKey());
                        mappatura.add(new ListItemDetails(i, ElementoInComposizione.getKey(), OBJECT_TYPE_CURSOR, ElementoInComposizione.getValue().ViewType, ElementoInComposizione.getValue().mIsEnabled));
                    }
                    break;
                case OBJECT_TYPE_LIST:
                    for (int i = 0; i < ElementoInComposizione.getValue().Count(); i++) {
                        mappatura.add(new ListItemDetails(i, ElementoInComposizione.getKey(), OBJECT_TYPE_LIST, ElementoInComposizione.getValue().ViewType, ElementoInComposizione.getValue().mIsEnabled));
                    }
                    break;
                case OBJECT_TYPE_SINGLE_ITEM:
                    mappatura.add(new ListItemDetails(0, ElementoInComposizione.getKey(), OBJECT_TYPE_SINGLE_ITEM, ElementoInComposizione.getValue().ViewType, ElementoInComposizione.getValue().mIsEnabled));
                    break;
            }
        }
    }

    /**
     * Holds one key's content with its view type, enabled flag and, for cursors, the row id
     * column, the validity and the registered observers. It also serves as the filter client for
     * that cursor.
     */
    private class ListContent implements Filterable, CursorFilter.CursorFilterClient {
        int Id;
        int Type;
        int ViewType;
        Object Content;
        boolean mIsEnabled;
        protected boolean DataValid;
        protected int rowIDColumn;
        MyDataSetObserver dataSetObserver;
        ChangeObserver changeObserver;

        /*Serve specifico per poter consentire il filtro*/
        protected CursorFilter mCursorFilter;
        protected FilterQueryProvider mFilterQueryProvider;

        /**
         * Used for lists and single items. DataValid is always true here, and no observers or row
         * id column are set.
         */
        public ListContent(int Id, int Type, Object Content, int ViewType, boolean IsEnabled) {
            this.Id = Id;
            this.Type = Type;
            this.Content = Content;
            this.ViewType = ViewType;
            this.DataValid = true;
            mIsEnabled = IsEnabled;

        }

        public ListContent(int Id, int Type, Object Content, int ViewType, boolean IsEnabled, boolean DataValid, int TempRowIDColumn, ChangeObserver TempChangeObserver, MyDataSetObserver TempDataSetObserver) {
            this.Id = Id;
            this.Type = Type;
            this.Content = Content;
            this.ViewType = ViewType;
            this.dataSetObserver = TempDataSetObserver;
            this.changeObserver = TempChangeObserver;
            this.DataValid = DataValid;
            this.rowIDColumn = TempRowIDColumn;
            mIsEnabled = IsEnabled;
        }

        /**
         * Null content counts as zero rows for every kind. A non-null single item counts as one.
         */
        public int Count() {
            int ToReturn = 0;
            if (Content != null) {
                switch (Type) {
                    case OBJECT_TYPE_CURSOR:
                        ToReturn = ((Cursor) Content).getCount();
                        break;
                    case OBJECT_TYPE_LIST:
                        ToReturn = ((ArrayList<Object>) Content).size();
                        break;
                    case OBJECT_TYPE_SINGLE_ITEM:
                        ToReturn = 1;
                        break;
                }
            }
            return ToReturn;
        }

        public FilterQueryProvider getFilterQueryProvider() {
            return mFilterQueryProvider;
        }

        public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
            mFilterQueryProvider = filterQueryProvider;
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor == null ? "" : cursor.toString();
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Non-cursor entries return null. With no FilterQueryProvider set, the current cursor
            // is returned unfiltered.
            return Type == OBJECT_TYPE_CURSOR ? mFilterQueryProvider != null ? mFilterQueryProvider.runQuery(constraint) : (Cursor) Content : null;
        }

        @Override
        public Cursor getCursor() {

            return Type == OBJECT_TYPE_CURSOR ? (Cursor) Content : null;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            Cursor old = insertCursor(Id, cursor, true, ViewType, mIsEnabled);
            if (old != null) {
                old.close();
            }
        }

        @Override
        public Filter getFilter() {

            Filter TempFinal = null;
            // Creates one CursorFilter per cursor entry lazily and keeps it. Lists and single
            // items have no filter.
            if (Type == OBJECT_TYPE_CURSOR) {
                if (this.mCursorFilter == null) {
                    this.mCursorFilter = new CursorFilter(this);
                }
                TempFinal = mCursorFilter;
            } else {
                TempFinal = null;
            }
            return TempFinal;
        }
    }

    /**
     * Forwards content changes of one key's cursor to onContentChanged.
     */
    private class ChangeObserver extends ContentObserver {
        private int mKey;

        public ChangeObserver(int Key) {
            // Handler() binds to the Looper of the thread calling insertCursor. That thread must
            // have a Looper, or construction throws.
            super(new Handler());
            mKey = Key;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged(mKey);
        }
    }

    /**
     * Tracks the validity of one key's cursor and relays it to the ListView as a change or an
     * invalidation.
     */
    private class MyDataSetObserver extends DataSetObserver {
        private int mKey;

        public MyDataSetObserver(int Key) {
            super();
            mKey = Key;
        }

        @Override
        public void onChanged() {
            mListContent.get(mKey).DataValid = true;
            remap();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // Marks the key invalid, for example after the cursor is deactivated or closed.
            // getCount and the positions then skip its rows.
            mListContent.get(mKey).DataValid = false;
            remap();
            notifyDataSetInvalidated();
        }
    }

    /**
     * One row of the flattened list: the key, the index inside that key's content, the content
     * kind, the view type and the enabled flag, all copied at remap time.
     */
    private class ListItemDetails {
        int mIdContent, mInContentId, mTypeContent, mTypeView;
        boolean mIsEnabled;
        int mGeneralId;

        public ListItemDetails(int InContentId, int IdContent, int TypeContent, int TypeView, boolean IsEnabled) {
            mInContentId = InContentId;
            mIdContent = IdContent;
            mTypeContent = TypeContent;
            mTypeView = TypeView;
            mIsEnabled = IsEnabled;
        }
    }

}
