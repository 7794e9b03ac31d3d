// Stand-in for cardslib's it.gmariotti.cardslib.library.view.CardListView (not served by any registry): a plain ListView.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that shows the privacy cards; the cards' adapter does the rest.
 */
public class CardListView extends ListView {

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
