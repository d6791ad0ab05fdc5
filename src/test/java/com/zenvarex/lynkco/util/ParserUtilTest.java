/*
 * Drives each ParserUtil parse method on hand-written XML replies and checks the string fields it
 * yields: a MenuState with several Cmd/Status pairs, a Status carrying a Value or a String, a
 * Menus list with nested options, an NFile listing and a LiveURL. All cases sit in one test
 * method, so they always run in this order. The closing calls repeat the Status and MenuState
 * shapes after the others, one of them without the XML declaration.
 */
package com.zenvarex.lynkco.util;

import static org.junit.Assert.assertEquals;

import com.zenvarex.lynkco.entity.LiveURL;
import com.zenvarex.lynkco.entity.MenuState;
import com.zenvarex.lynkco.entity.Menus;
import com.zenvarex.lynkco.entity.NFile;
import com.zenvarex.lynkco.entity.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Each reply shape of DEVICE-PROTOCOL.md read through ParserUtil, in turn on its one shared parser. */
@RunWith(RobolectricTestRunner.class)
public class ParserUtilTest {
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";

    @Test
    public void everyReplyShapeIsRead() {
        // Several Cmd and Status pairs share one Function element. Both lists must keep document
        // order so that index i pairs them: 2003 with "2", 2008 with "1" and 8124 with "0".
        MenuState state = ParserUtil.parseMenuState(HEAD + "<Function>\n<Cmd>2003</Cmd>\n<Status>2</Status>\n"
                + "<Cmd>2008</Cmd>\n<Status>1</Status>\n<Cmd>8124</Cmd>\n<Status>0</Status>\n</Function>\n");
        assertEquals(List.of("2003", "2008", "8124"), state.getCmdList());
        assertEquals(List.of("2", "1", "0"), state.getStatusList());

        // Every field stays as text, so the Value is the string "123456" rather than a number.
        Status space = ParserUtil.parseStatus(HEAD + "<Function>\n<Cmd>3017</Cmd>\n<Status>0</Status>\n<Value>123456</Value>\n</Function>\n");
        assertEquals(List.of("3017", "0", "123456"), List.of(space.getCmd(), space.getStatus(), space.getValue()));
        Status version = ParserUtil.parseStatus(HEAD + "<Function>\n<Cmd>3012</Cmd>\n<Status>0</Status>\n<String>V1.0.0</String>\n</Function>\n");
        assertEquals("V1.0.0", version.getString());
        // A notification from port 3333 comes without the XML declaration.
        assertEquals("-103", ParserUtil.parseStatus("<Function><Cmd>3020</Cmd><Status>-103</Status></Function>").getStatus());

        // Each ITEM carries its own MenuList, and the second ITEM has only one option.
        Menus menus = ParserUtil.parseMenus(HEAD + "<LIST>\n"
                + "<ITEM>\n<NAME>Loop Recording</NAME>\n<Cmd>2003</Cmd>\n<MenuList>\n"
                + "<Option><Index>0</Index><Id>OFF</Id></Option>\n<Option><Index>1</Index><Id>1MIN</Id></Option>\n</MenuList>\n</ITEM>\n"
                + "<ITEM>\n<NAME>G-Sensor</NAME>\n<Cmd>2011</Cmd>\n<MenuList>\n<Option><Index>0</Index><Id>OFF</Id></Option>\n</MenuList>\n</ITEM>\n"
                + "</LIST>\n");
        assertEquals(2, menus.getItemList().size());
        Menus.Item loop = menus.getItemList().get(0);
        assertEquals("2003", loop.getCmd());
        assertEquals("2011", menus.getItemList().get(1).getCmd());
        // Option 1 of the first item must give "1" and "1MIN". This shows that Index and Id are
        // not swapped and that the two items' options are not merged.
        Menus.Option option = loop.getMenuList().getOptionList().get(1);
        assertEquals(List.of("1", "1MIN"), List.of(option.getIndex(), option.getId()));

        // Each File sits in its own ALLFile, so getAllFile holds one entry per file. The doubled
        // backslashes in the Java source are single backslashes in the XML.
        NFile files = ParserUtil.parseFileList(HEAD + "<LIST>\n"
                + "<ALLFile><File>\n<NAME>a.MOV</NAME>\n<FPATH>A:\\CARDV\\MOVIE\\a.MOV</FPATH>\n<SIZE>2048</SIZE>\n"
                + "<TIMECODE>1704164645</TIMECODE>\n<TIME>2024/01/02 03:04:05</TIME>\n<ATTR>33</ATTR>\n</File>\n</ALLFile>\n"
                + "<ALLFile><File>\n<NAME>b.JPG</NAME>\n<FPATH>A:\\CARDV\\PHOTO\\b.JPG</FPATH>\n<SIZE>10</SIZE>\n"
                + "<TIMECODE>1704164646</TIMECODE>\n<TIME>2024/01/02 03:04:06</TIME>\n<ATTR>32</ATTR>\n</File>\n</ALLFile>\n"
                + "</LIST>\n");
        assertEquals(2, files.getAllFile().size());
        NFile.File video = files.getAllFile().get(0).getFile();
        // All six fields come back as raw text. TIMECODE stays unconverted, and the ATTR of 33 is
        // kept as given.
        assertEquals(List.of("a.MOV", "A:\\CARDV\\MOVIE\\a.MOV", "2048", "1704164645", "2024/01/02 03:04:05", "33"),
                List.of(video.getName(), video.getfPath(), video.getSize(), video.getTimecode(), video.getTime(), video.getAttr()));

        LiveURL live = ParserUtil.parseLiveURL(HEAD + "<LIST>\n<MovieLiveViewLink>rtsp://127.0.0.1/xxxx.mov</MovieLiveViewLink>\n</LIST>\n");
        assertEquals("rtsp://127.0.0.1/xxxx.mov", live.getMovieLiveViewLink());

        // Read again after the other shapes: the shared parser keeps every alias it has learnt.
        assertEquals("123456", ParserUtil.parseStatus(HEAD + "<Function><Cmd>3017</Cmd><Status>0</Status><Value>123456</Value></Function>").getValue());
        // A single pair without the declaration still gives a one-element command list.
        assertEquals(List.of("2003"), ParserUtil.parseMenuState("<Function><Cmd>2003</Cmd><Status>2</Status></Function>").getCmdList());
    }
}
