/*
 * Orders DorberiaMessage values by ascending time; equal times compare as zero.
 */
package fr.dorberia.android.core

internal class MessageTimeComparator : Comparator<DorberiaMessage> {
    override fun compare(o1: DorberiaMessage, o2: DorberiaMessage): Int = compareValues(o1.time, o2.time)
}
