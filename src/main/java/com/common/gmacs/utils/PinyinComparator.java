/*
 * Orders group members for an alphabetic index list, with the index letter from
 * StringUtil.getFirstLetter. Example: "zhang" vs "#abc" gives letters "Z" and "#", so it returns
 * -1 and zhang comes first. "Li" vs "liu" share "L" and fall through to compareToIgnoreCase.
 */
package com.common.gmacs.utils;

import com.common.gmacs.parse.contact.GroupMember;

import java.util.Comparator;

/**
 * 按 getSpellToCompare 的索引字母排序，"#" 排在最后，同字母再按拼音串比较。
 */
public class PinyinComparator implements Comparator<GroupMember> {

    @Override
    public int compare(GroupMember o1, GroupMember o2) {
        // A null spell is compared as "", whose index letter is "#", so such members sort to the
        // end.
        String s1 = o1.getSpellToCompare() == null ? "" : o1.getSpellToCompare();
        String s2 = o2.getSpellToCompare() == null ? "" : o2.getSpellToCompare();
        String l1 = StringUtil.getFirstLetter(s1);
        String l2 = StringUtil.getFirstLetter(s2);
        if (!l1.equals(l2)) {
            if ("#".equals(l1)) {
                return 1;
            }
            if ("#".equals(l2)) {
                return -1;
            }
            return l1.compareTo(l2);
        }
        // With the same letter the whole spell is compared ignoring case, e.g. "li" before "liu".
        return s1.compareToIgnoreCase(s2);
    }
}
