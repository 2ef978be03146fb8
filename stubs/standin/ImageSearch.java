/*
 * Stand-in for the two outside servers that BgChanger asks for pictures: the art feed
 * (m_DAURL_base) and the image search (m_GoogleURL_base). A small HTTP server on a loopback port
 * answers from the catalogue in stubs/catalogue.txt:
 * - /rss.xml?q=boost%3Apopular+<words>: an RSS feed with an item for each art-feed picture whose
 *   words hold every query word, giving its rating and category before its content url;
 * - /search?...&q=<phrase>: a result page whose links carry imgurl=<picture url>& for each picture
 *   of the open web that has any word of the phrase;
 * - /pic/<name>.png: the picture, drawn as a PNG of its size and colour.
 * start() starts it once and sets the system properties m_DAURL_base and m_GoogleURL_base to it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageSearch {
	private static String m_Base = null;
	/** The running server; a test may add a context to it. */
	public static HttpServer m_Server = null;

	/** Starts the server unless it runs, points BgChanger at it and returns its address. */
	public static synchronized String start() throws IOException {
		if (m_Base == null) {
			InetAddress loopback = InetAddress.getLoopbackAddress();
			m_Server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			m_Server.createContext("/", ImageSearch::answer);
			m_Server.start();
			m_Base = "http://" + loopback.getHostAddress() + ":" + m_Server.getAddress().getPort();
			System.setProperty("m_DAURL_base", m_Base + "/rss.xml?q=boost%3Apopular");
			System.setProperty("m_GoogleURL_base", m_Base + "/search?tbm=isch&safe=strict&q=");
		}
		return m_Base;
	}

	/** The address that the picture of this name is served at. */
	public static String pictureUrl(String name) {
		return m_Base + "/pic/" + name + ".png";
	}

	/** The catalogue's lines, each split into name, words, category, rating, size and colour. */
	static List<String[]> catalogue() throws IOException {
		List<String[]> pictures = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"))) {
			if (!line.startsWith("#"))
				pictures.add(line.split("\t"));
		}
		return pictures;
	}

	/** The words of the query's q parameter, less filters such as boost:popular. */
	static List<String> queryWords(String query) {
		List<String> words = new ArrayList<String>();
		for (String param : query.split("&")) {
			if (param.startsWith("q=")) {
				for (String word : URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8).split("\\s+")) {
					if (!word.isEmpty() && !word.contains(":"))
						words.add(word.toLowerCase());
				}
			}
		}
		return words;
	}

	static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		String type = "text/html; charset=UTF-8";
		StringBuilder text = new StringBuilder();

		if (path.startsWith("/pic/")) {
			for (String[] picture : catalogue()) {
				if (path.equals("/pic/" + picture[0] + ".png")) {
					String[] size = picture[4].split("x");
					BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
					java.awt.Graphics g = image.getGraphics();
					g.setColor(new Color(Integer.parseInt(picture[5], 16)));
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(image, "png", png);
					body = png.toByteArray();
					type = "image/png";
				}
			}
		} else if (path.equals("/rss.xml") && query != null) {
			List<String> words = queryWords(query);
			text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>\n");
			for (String[] picture : catalogue()) {
				List<String> pictureWords = Arrays.asList(picture[1].split(" "));
				if (!picture[2].equals("-") && !words.isEmpty() && pictureWords.containsAll(words)) {
					text.append("<item><title>").append(picture[0]).append("</title>")
						.append("<media:rating>").append(picture[3]).append("</media:rating>")
						.append("<media:category>").append(picture[2]).append("</media:category>")
						.append("<media:content url=\"").append(pictureUrl(picture[0])).append("\" medium=\"image\"/></item>\n");
				}
			}
			text.append("</channel></rss>\n");
			type = "application/rss+xml; charset=UTF-8";
		} else if (path.equals("/search") && query != null) {
			List<String> words = queryWords(query);
			text.append("<html><body>\n");
			for (String[] picture : catalogue()) {
				List<String> pictureWords = new ArrayList<String>(Arrays.asList(picture[1].split(" ")));
				pictureWords.retainAll(words);
				if (picture[2].equals("-") && !pictureWords.isEmpty()) {
					text.append("<a href=\"/imgres?imgurl=").append(pictureUrl(picture[0]))
						.append("&amp;w=").append(picture[4]).append("\">").append(picture[0]).append("</a>\n");
				}
			}
			text.append("</body></html>\n");
		}

		if (body == null && text.length() > 0)
			body = text.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
