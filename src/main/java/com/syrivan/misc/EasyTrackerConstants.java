/*
 * Category and action strings for usage tracking, in four groups: usage, views, packs and
 * versions. Constants are grouped by name, so each ACTION_<GROUP>_ constant follows the
 * CATEGORY_<GROUP> constant it belongs with.
 */
package com.syrivan.misc;

public class EasyTrackerConstants {

    public static final String CATEGORY_USAGE = "Использование";
    public static final String ACTION_USAGE_RUN = "ЗапускПриложения";

    /**
     * The views group holds six actions, more than any other group.
     */
    public static final String CATEGORY_VIEWS = "Просмотры";
    public static final String ACTION_VIEWS_EVENT = "ПросмотрСобытия";
    public static final String ACTION_VIEWS_MAIN = "ПросмотрГлавной";
    public static final String ACTION_VIEWS_DEST = "ПросмотрDestination";
    public static final String ACTION_VIEWS_POI = "ПросмотрPOI";
    public static final String ACTION_VIEWS_POI_FROM_MAP = "ПросмотрPOIнаGoogleMaps";
    public static final String ACTION_VIEWS_POI_FROM_OFFLINE_MAP = "ПросмотрPOIнаOfflineMap";

    public static final String CATEGORY_PACKS = "Пакеты";
    public static final String ACTION_PACKS_LOAD = "ЗагрузкаПакета";

    public static final String CATEGORY_VER = "Версии";
    public static final String ACTION_VER_INSTALL = "НоваяУстановка";
}
