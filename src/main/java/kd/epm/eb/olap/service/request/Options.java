package kd.epm.eb.olap.service.request;

/**
 * 计算选项
 */
public class Options {
}
