/*
 * Maps an XML file listing into objects through XStream. The root LIST element holds repeated
 * ALLFile elements, and each one wraps a single File element with name, path, size, time code,
 * time and attribute text. Every leaf value is kept as a String, so callers must convert size or
 * time themselves. Equality and hashing compare values at every level, so two listings are equal
 * only when their ALLFile lists hold equal files in the same order.
 */
package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;
import java.util.Objects;

/**
 * description : 文件JavaBean
 */
@XStreamAlias("LIST")
public class  NFile {

    /**
     * XStreamImplicit puts the ALLFile children of LIST straight into this list, with no wrapping
     * collection element. Nothing here initializes the list, so it is null until it is set or
     * filled.
     */
    @XStreamAlias("ALLFile")
    @XStreamImplicit
    private List<AllFile> allFile;

    public List<AllFile> getAllFile() {
        return allFile;
    }

    public void setAllFile(List<AllFile> allFile) {
        this.allFile = allFile;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof NFile)) return false;
        NFile novaFile = (NFile) object;
        return Objects.equals(allFile, novaFile.allFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(allFile);
    }

    @Override
    public String toString() {
        return "NovaFile{" +
                "AllFile=" + allFile +
                '}';
    }

    /**
     * Wraps a single File child element. getFile returns null when no File was read or set.
     */
    @XStreamAlias("ALLFile")
    public static class AllFile {

        @XStreamAlias("File")
        private File file;

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof AllFile)) return false;
            AllFile that = (AllFile) object;
            return Objects.equals(file, that.file);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file);
        }

        @Override
        public String toString() {
            return "AllFile{" +
                    "file=" + file +
                    '}';
        }
    }

    /**
     * All six fields are Strings taken as they stand from the element text. Nothing here parses
     * sizes or times.
     */
    @XStreamAlias("File")
    public static class File {

        /**
         * Each alias is the upper-case element name and must match the XML exactly.
         */
        @XStreamAlias("NAME")
        private String name;

        @XStreamAlias("FPATH")
        private String fPath;

        @XStreamAlias("SIZE")
        private String size;

        @XStreamAlias("TIMECODE")
        private String timecode;

        @XStreamAlias("TIME")
        private String time;

        @XStreamAlias("ATTR")
        private String attr;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getfPath() {
            return fPath;
        }

        public void setfPath(String fPath) {
            this.fPath = fPath;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getTimecode() {
            return timecode;
        }

        public void setTimecode(String timecode) {
            this.timecode = timecode;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getAttr() {
            return attr;
        }

        public void setAttr(String attr) {
            this.attr = attr;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof File)) return false;
            File file = (File) object;
            // All six fields take part, so two entries with the same path but a different time or
            // size are not equal.
            return Objects.equals(name, file.name) &&
                    Objects.equals(fPath, file.fPath) &&
                    Objects.equals(size, file.size) &&
                    Objects.equals(timecode, file.timecode) &&
                    Objects.equals(time, file.time) &&
                    Objects.equals(attr, file.attr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, fPath, size, timecode, time, attr);
        }

        @Override
        public String toString() {
            return "File{" +
                    "name='" + name + '\'' +
                    ", fPath='" + fPath + '\'' +
                    ", size='" + size + '\'' +
                    ", timecode='" + timecode + '\'' +
                    ", time='" + time + '\'' +
                    ", attr='" + attr + '\'' +
                    '}';
        }
    }
}
