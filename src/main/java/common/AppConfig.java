/*
 * Static settings: site address and the CA path SslChecker reads.
 */
package common;

public class AppConfig {
    //网站地址：代码中没有给出域名，指向本机
    public static final String BASE_URL = "http://localhost:8080";
    //网站证书的CA证书文件路径，为空时取消所有SSL错误
    public static String CA_CERT_PATH = "";
}
