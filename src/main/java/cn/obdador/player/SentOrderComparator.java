/*
 * Orders stored keys by sync rank first and then by each record's "order" value, reading both JSON
 * records through the store on every comparison. A record's "sent" object is ranked when present,
 * otherwise its "next" object; a missing record is ranked from syncStateOf(null) and orders as 0.
 */
package cn.obdador.player;

import java.util.Comparator;

import org.json.JSONObject;

public final class SentOrderComparator implements Comparator<Object>
{
    public final JsonStore store;

    public SentOrderComparator(JsonStore s)
    {
        store=s;
    }

    @Override
    public final int compare(Object first,Object second)
    {
        String a=(String)first;
        String b=(String)second;
        var s=store;
        JSONObject left=s.readJsonPref(a);
        JSONObject right=s.readJsonPref(b);
        var leftSent=left==null?null:left.optJSONObject(left.has("sent")?"sent":"next");
        var rightSent=right==null?null:right.optJSONObject(right.has("sent")?"sent":"next");
        int leftRank=JsonStore.syncStateOf(leftSent);
        int rightRank=JsonStore.syncStateOf(rightSent);
        // With equal ranks, orders 5 and 9 put the first key first; the elements must be Strings
        // or the casts above fail.
        return leftRank!=rightRank?Integer.compare(leftRank,rightRank):Long.compare(left==null?0L:left.optLong("order"),right==null?0L:right.optLong("order"));
    }
}
