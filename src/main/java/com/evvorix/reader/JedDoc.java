package com.evvorix.reader;

import java.util.ArrayList;
import java.util.List;

/** .jed 文档：文件头 + 行槽排版范围 + 符号序列 + 方框。 */
class JedDoc {
    int verNum;
    /** 文档尺寸 */
    int[] docSize = new int[2];
    int[] margin = new int[4];
    /** 行槽排版范围（sbOrg 起点 / sbEnd 终点） */
    int[] sbOrg = new int[2], sbEnd = new int[2], sbMargin = new int[4];
    int rowCellNum = 5, rowCellType;
    final List<Sym> syms = new ArrayList<>();
    final List<Box> boxes = new ArrayList<>();

    /** 排版容器宽度（取行槽排版范围 sbEnd[0]） */
    int contentWidth() { return sbEnd[0]; }
}
