/*
 * Builds Context objects from positional command-line arguments and loads two properties files
 * from the working directory. Some of those values go into static fields of Tftp rather than into
 * the Context. getIni, getIniA and getConfigIni each expect a different argument layout, and each
 * returns a fresh Context. Problems such as a bad IP or an unknown operation are only logged, and
 * the Context is still returned. A missing test.properties ends the process, while a missing
 * config.properties only logs a warning.
 */
package com.melrobex.io;

import com.melrobex.entity.Context;
import com.melrobex.log4j.LoggingUtil;
import com.melrobex.tftp.Tftp;
import com.melrobex.util.DataUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class ReadIni {

    //读test.properties文件
    public Context getTest(Context context) {
        Properties prop = new Properties();
        try {
            //获取当前的工作目录
            String filePath = System.getProperty("user.dir") + "/test.properties";
            InputStream in = new BufferedInputStream(new FileInputStream(filePath));
            prop.load(in);
            in.close();
            context.setName(prop.getProperty("name"));
            LoggingUtil.debug("config","name:"+context.getName());
            // Stored on Tftp, not on the Context, so the value is shared process-wide.
            Tftp.op=prop.getProperty("operation");
            LoggingUtil.debug("config","operation:"+Tftp.op);
        } catch (IOException e) {
            // The Context is not returned on this path because the process exits here.
            LoggingUtil.error("test.properties file not found!");
            //退出程序并返回状态值0
            System.exit(0);
        }
        return context;
    }

    public void getPort() {
        Properties prop = new Properties();
        try {
            String filePath = System.getProperty("user.dir") + "/config.properties";
            InputStream in = new BufferedInputStream(new FileInputStream(filePath));
            prop.load(in);
            //按逗号分割端口配置
            Tftp.localPorts = Arrays.asList(prop.getProperty("port").split(","));
            Tftp.portsRange = Arrays.asList(prop.getProperty("portRange").split(","));
            LoggingUtil.debug("config","port:"+Tftp.localPorts);
            in.close();
        } catch (IOException e) {
            // Tftp.localPorts and Tftp.portsRange keep whatever values they already had.
            LoggingUtil.warn("config.properties file not found!");
        }
    }


    //从命令行参数构建Context
    public Context getIni(String[] args) {
        // Expects at least seven arguments: LRU, IP, CPU directory, CPU_A file, CPU_B file, mode
        // code and socket port. Fewer throws ArrayIndexOutOfBoundsException.
        Context context = new Context();

        context.setLru(args[0]);
        LoggingUtil.debug("config","LRU:"+context.getLru());

        context.setIp(args[1]);
        LoggingUtil.debug("config", "IP:"+ context.getIp());

        context.setCpuPath(args[2]);
        LoggingUtil.debug("config","CPU_DIR:"+context.getCpuPath());
        context.setCpuA(args[3]);
        LoggingUtil.debug("config","CPU_A:"+context.getCpuA());
        context.setCpuB(args[4]);
        LoggingUtil.debug("config","CPU_B:"+context.getCpuB());

        // All six flags are reset to "false" first, so at most one is "true" after the switch
        // below.
        context.setRecover("false");
        context.setUpdate("false");
        context.setRestoration("false");
        context.setAll("false");
        context.setVersion("false");
        context.setFlush("false");
        switch (args[5]) {
            case "0":
                context.setAll("true");
                LoggingUtil.debug("config","ALL:"+context.getAll());
                break;
            // Mode 1 sets no flag; only the operation code records it.
            case "1":
                break;
            case "2":
                context.setRecover("true");
                LoggingUtil.debug("config","RECOVER:"+context.getRecover());
                break;
            case "3":
                context.setUpdate("true");
                LoggingUtil.debug("config","UPDATE:"+context.getUpdate());
                break;
            case "4":
                context.setRestoration("true");
                LoggingUtil.debug("config","RESTORATION:"+context.getRestoration());
                break;
            case "5":
                context.setVersion("true");
                LoggingUtil.debug("config","VERSION:"+context.getVersion());
                break;
            case "6":
                context.setFlush("true");
                LoggingUtil.debug("config","FLUSH:"+context.getFlush());
                break;
            default:
                LoggingUtil.error("operation properties error");
                break;
        }
        // Stored even for an unrecognised code, after the switch has only logged the error.
        context.setOperation(args[5]);
        LoggingUtil.debug("config","Operation:"+context.getOperation());

        // A non-numeric port throws NumberFormatException out of this method.
        context.setSocketPort(Integer.parseInt(args[6]));
        LoggingUtil.debug("config", "Socket_Port:" + context.getSocketPort());

        // The IP check runs last and only logs, so a bad IP still produces a returned Context.
        if (!DataUtil.isIp(context.getIp())) {
            LoggingUtil.error("IP IS ERROR!");
        }
        return context;
    }

    //从参数读取DIR_PATH，CPU_A，CPU_B
    public Context getIniA (String[] args){
        // Short layout of directory, CPU_A file and CPU_B file only. Flags, IP, LRU and port stay
        // at their defaults (null or 0).
        Context context = new Context();

        context.setCpuPath(args[0]);
        LoggingUtil.debug("config","CPU_DIR:"+context.getCpuPath());
        context.setCpuA(args[1]);
        LoggingUtil.debug("config","CPU_A:"+context.getCpuA());
        context.setCpuB(args[2]);
        LoggingUtil.debug("config","CPU_B:"+context.getCpuB());
        return context;
    }

    public Context getConfigIni(String[] args) {
        // Reads arguments from index 1 through 7, so at least eight are needed.
        Context context = new Context();

        context.setLru(args[1]);
        LoggingUtil.debug("config", "LRU:" + context.getLru());

        context.setIp(args[2]);
        LoggingUtil.debug("config", "IP:" + context.getIp());
        if (!DataUtil.isIp(context.getIp())) {
            LoggingUtil.error("IP IS ERROR!");
        }

        context.setCpuPath(args[3]);
        LoggingUtil.debug("config", "DIR_PATH:" + context.getCpuPath());

        // Here version holds the client id that ReadFile.getConfig decodes as hex, not the
        // "true"/"false" flag that getIni sets.
        context.setVersion(args[4]);
        LoggingUtil.debug("config", "SAFETY_CLIENT_ID:" + context.getVersion());

        context.setTranspond(args[5]);
        LoggingUtil.debug("config", "TRANS_LRU:" + context.getTranspond());

        context.setOperation(args[6]);
        LoggingUtil.debug("config", "Operation:" + context.getOperation());
        // Only codes 0, 1 and 2 are accepted here; anything else is logged but kept.
        if(!(context.getOperation().equals("0")||context.getOperation().equals("1")||context.getOperation().equals("2")))
        {
            LoggingUtil.error("Operation is error");
        }
        context.setSocketPort(Integer.parseInt(args[7]));
        LoggingUtil.debug("config", "Socket_Port:" + context.getSocketPort());


        return context;
    }
}
