/*
 * Sorts an ArrayList in place by an SQL-like ORDER BY expression such as "name, id DESC". orderBY
 * splits the expression into Sorting entries (attribute name plus ASC or DESC) and builds one
 * DynamicComparator per entry. It chains them in a ChainedComparator, so each later key only
 * breaks ties left by earlier ones. Each DynamicComparator reads its value by reflection, from a
 * public no-argument method when the name ends in "()" and otherwise from a public field, and
 * compares it according to the declared type. A value that cannot be read, or whose type is not
 * String, int, boolean, float, long (primitive or boxed) or Date, compares as equal.
 */
package com.telmera.utils.comparator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class QueryComparator<T> {

    private static final String SORT_ASC = "ASC";
    private static final String SORT_DESC = "DESC";
    private static final String TAG = QueryComparator.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Boxed and reference types whose null values go through the null-ordering rule in compare;
     * primitive results come back boxed from reflection and are never null.
     */
    private static final List<Class<?>> NULLABLE_TYPES =
            Arrays.asList(String.class, Integer.class, Boolean.class, Float.class, Long.class, Date.class);

    /**
     * @param alDatas         ArrayList of any type, returned unchanged if null or empty
     * @param strSortOptions  Sorting expression, ex: "name, id ASC, priority DESC, xsu_id, xcp_id DESC" (omit suffix to sort as ascending)
     * @return Ordered sorted ArrayList
     */
    public ArrayList<T> orderBY(ArrayList<T> alDatas, String strSortOptions) {

        // Returning early here guarantees that alDatas.get(0) below has an element to read the
        // class from.
        if (alDatas == null || alDatas.size() == 0)
            return alDatas;

        ArrayList<Sorting> alSortingOptions = getSortingOptions(strSortOptions);
        ChainedComparator comparator = new ChainedComparator();

        for (Sorting sortItem : alSortingOptions) {
            // The member is looked up on the runtime class of the first element, and that one
            // class is used for every element of the list.
            comparator.addComparator(new DynamicComparator(alDatas.get(0).getClass(), sortItem));
        }

        // Collections.sort is stable, so elements that are equal on every key keep their input
        // order; the list is sorted in place and the same instance is returned.
        Collections.sort(alDatas, comparator);
        return alDatas;
    }

    /**
     * @param strSortingText                                        ex: "name, id, priority DESC"
     * @return ArrayList<QueryComparator<T>.Sorting>  [{name=ASC}, {id=ASC}, {priority=DESC}]
     */
    private ArrayList<Sorting> getSortingOptions(String strSortingText) {
        ArrayList<Sorting> alReturn = new ArrayList<>();

        // Each comma-separated piece becomes one Sorting, in the order written, which is also the
        // priority order of the keys.
        for (String str : strSortingText.split(",")) {
            Sorting sort = new Sorting(str);
            alReturn.add(sort);
        }
        return alReturn;
    }

    /**
     * Asks its comparators in insertion order and returns the first nonzero result; for example,
     * with keys name then id, two items with equal names and ids 3 and 5 get id's result of -1.
     */
    private class ChainedComparator implements Comparator<T> {

        private ArrayList<Comparator<T>> listComparators;

        /**
         * orderBY calls this with no arguments and adds the comparators afterwards through
         * addComparator.
         */
        @SafeVarargs
        ChainedComparator(Comparator<T>... comparators) {
            this.listComparators = new ArrayList<>();
            this.listComparators.addAll(Arrays.asList(comparators));
        }

        void addComparator(Comparator<T> comparator) {
            this.listComparators.add(comparator);
        }

        @Override
        public int compare(T o1, T o2) {
            for (Comparator<T> comparator : this.listComparators) {
                int result = comparator.compare(o1, o2);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }

    }

    /**
     * Parses one piece such as " priority DESC ": it is trimmed and split on single spaces, the
     * first word is the attribute, and only a second word equal to DESC in any case selects
     * descending. Any other second word keeps ASC, and words after the second are ignored.
     */
    private class Sorting {
        String attributeName;
        String order = SORT_ASC;

        Sorting(String strSortingText){
            String arrText[] = strSortingText.trim().split(" ");

            if (arrText.length >= 2) {
                attributeName = arrText[0].trim();
                if (SORT_DESC.equalsIgnoreCase(arrText[1].trim())) {
                    order = SORT_DESC;
                }
            } else {
                // With a single word, the whole trimmed text is the attribute name, which may
                // include a trailing "()" to select a method.
                attributeName = strSortingText.trim();
            }
        }
    }

    /**
     * Compares two items on one Sorting key; the class is resolved by name through Class.forName
     * on every value read.
     */
    private class DynamicComparator implements Comparator<T> {

        private String mClassName;
        private String mMethodName;
        private Sorting mSorting;

        /**
         * @param clsDatas   Class of item stored in the list to sort
         * @param sorting    A compare rule Sorting object
         */
        public DynamicComparator(Class clsDatas, Sorting sorting) {
            this.mClassName = clsDatas.getName();
            this.mSorting = sorting;
            this.mMethodName = mSorting.attributeName;
        }

        /**
         * Pairs a read value with the member's declared type; the declared type, not the value's
         * runtime class, decides which comparer runs.
         */
        private class Result {
            public Object value;
            public Class returnType;

            public Result(Class returnType, Object value) {
                this.returnType = returnType;
                this.value = value;
            }

            @Override
            public String toString() {
                return value + " (" + returnType.toString() + ")";
            }
        }

        /**
         * @param t        Object which has a field or dynamic method with a property name
         * @return Result  exemple => Result.value : Object value / Result.returnType : Class of value
         */
        private Result getResult(T t) {

            try {
                // For example, "getPriority()" invokes the public method getPriority with no
                // arguments, while "priority" reads the public field priority. getMethod and
                // getField find only public members, inherited ones included.
                if (mMethodName.endsWith("()")) {
                    Method m = Class.forName(mClassName).getMethod(mMethodName.replace("()", ""));
                    Object value = m.invoke(t);
                    return new Result(m.getReturnType(), value);
                } else {
                    Field f = Class.forName(mClassName).getField(mMethodName);
                    Object value = f.get(t);
                    return new Result(f.getType(), value);
                }

            } catch (NoSuchMethodException ne) {
                ne.printStackTrace();
            } catch (ClassNotFoundException ce) {
                ce.printStackTrace();
            } catch (IllegalAccessException ae) {
                ae.printStackTrace();
            } catch (InvocationTargetException ie) {
                ie.printStackTrace();
            } catch (NoSuchFieldException de) {
                de.printStackTrace();
            }

            // Every reflection failure is printed and turns into null, which compare treats as
            // equal.
            return null;
        }

        /**
         * Compares both items on the sorting attribute; unsupported types compare as equal.
         */
        @Override
        public int compare(T o1, T o2) {

            Result result1;
            Result result2;

            result1 = getResult(o1);
            result2 = getResult(o2);

            // If either read failed, control falls through to the final 0.
            if (result1 != null && result2 != null) {
                // A null String, Date or boxed number sorts as the smallest, as in SQL: first
                // ascending, last descending; two nulls are equal.
                if ((result1.value == null || result2.value == null)
                        && NULLABLE_TYPES.contains(result1.returnType)) {
                    // A worked case: value1 null and value2 "a" gives Boolean.compare(false, true)
                    // = -1, which is 1 under DESC. The type test uses only result1 because both
                    // results come from the same member.
                    int order = Boolean.compare(result1.value != null, result2.value != null);
                    return SORT_DESC.equalsIgnoreCase(mSorting.order) ? -order : order;
                }

                // String
                if (result1.returnType == String.class) {
                    // Reached only when both strings are non-null. compareTo is case-sensitive and
                    // compares UTF-16 code units, so "Zeta" sorts before "alpha".
                    return compareString((String) result1.value, (String) result2.value);
                }

                // Int
                if (result1.returnType == int.class
                        || result1.returnType == Integer.class) {
                    // An int member comes back boxed from invoke or get, so the Integer cast holds
                    // for both int and Integer.
                    return compareInteger((Integer) result1.value, (Integer) result2.value);
                }

                // Boolean
                if (result1.returnType == boolean.class
                        || result1.returnType == Boolean.class) {
                    return compareBoolean((Boolean) result1.value, (Boolean) result2.value);
                }

                // Float
                if (result1.returnType == float.class
                        || result1.returnType == Float.class) {
                    // Float.compare puts -0.0 before 0.0 and NaN after every other value.
                    return compareFloat((Float) result1.value, (Float) result2.value);
                }

                // Long
                if (result1.returnType == long.class
                        || result1.returnType == Long.class) {
                    return compareLong((Long) result1.value, (Long) result2.value);
                }

                // Date
                if (result1.returnType == Date.class) {
                    return compareDate((Date) result1.value, (Date) result2.value);
                }
            }

            return 0;
        }

        // -- Comparers
        // String
        private int compareString(String o1, String o2) {
            // DESC is applied by swapping the operands, not by negating the result.
            return (SORT_DESC.equalsIgnoreCase(mSorting.order)) ?
                    o2.compareTo(o1) :
                    o1.compareTo(o2);
        }

        // Integer
        private int compareInteger(Integer o1, Integer o2) {
            return (SORT_DESC.equalsIgnoreCase(mSorting.order)) ?
                    Integer.compare(o2, o1) :
                    Integer.compare(o1, o2);
        }

        // Float
        private int compareFloat(Float o1, Float o2) {
            return (SORT_DESC.equalsIgnoreCase(mSorting.order)) ?
                    Float.compare(o2, o1) :
                    Float.compare(o1, o2);
        }

        // Long
        private int compareLong(Long o1, Long o2) {
            return (SORT_DESC.equalsIgnoreCase(mSorting.order)) ?
                    Long.compare(o2, o1) :
                    Long.compare(o1, o2);
        }

        // Boolean
        private int compareBoolean(Boolean o1, Boolean o2) {
            // Ascending puts false before true.
            return (SORT_DESC.equalsIgnoreCase(mSorting.order)) ?
                    Boolean.compare(o2, o1) :
                    Boolean.compare(o1, o2);
        }

        // Date
        private int compareDate(Date o1, Date o2) {
            // Dates compare by their millisecond time value.
            return (SORT_DESC.equalsIgnoreCase(mSorting.order)) ?
                    o2.compareTo(o1) :
                    o1.compareTo(o2);
        }
    }

}
