/*
 * Lists the cities where taxi calling is available, as fetched from the server, and makes the
 * tapped city the current one. The list is loaded once in onCreate. Picking an entry updates the
 * inherited currentCity, stores it as the default city in the database and closes the screen; the
 * back button closes it without any change.
 */
package com.lanverix.taxipalm;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.lanverix.taxipalm.entity.City;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.Progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 名称：TaxiCityActivity.java
 * 描述：打车开通城市
 */
public class TaxiCityActivity extends AbstractMapActivity {
	
	private TextView mCommonTextTitle;
	private Button mBtnIndex;
	
	private ListView mListTaxiPalmCity;
	private TaxiPalmDao taxiPalmDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.taxipalm_taxi_city);
		
		init();
		initTaxiPalmOpenCitys();
	}

	/**
	 * 名称：init
	 * 描述：初始化
	 */
	private void init() {
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar).findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("已开通城市");
		
		mBtnIndex = (Button) findViewById(R.id.btn_index);
		mBtnIndex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mListTaxiPalmCity = (ListView) findViewById(R.id.list_taxipalm_city);
		mListTaxiPalmCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Each row's map carries the City object under "taxiCity" beside the displayed
				// "title", so the tap reads the entity back rather than the text.
				City taxiPalmCity = (City) ((Map<String, Object>)mListTaxiPalmCity.getItemAtPosition(position)).get("taxiCity");
				
				// 修改当前选中城市
				currentCity.setArea(taxiPalmCity.getArea());
				currentCity.setCityCode(taxiPalmCity.getCityCode());
				currentCity.setCityName(taxiPalmCity.getCityName());
				// 更新数据库缓存默认城市
				CityDao cityDao = new CityDao(TaxiCityActivity.this);
				cityDao.updateDefaultCity(taxiPalmCity.getArea(), taxiPalmCity.getCityName(), taxiPalmCity.getCityCode());

				finish();
			}
		});
		
		taxiPalmDao = new TaxiPalmDao(this);
	}
	
	/**
	 * 名称：initTaxiPalmOpenCitys
	 * 描述：初始化打车开通城市
	 */
	private void initTaxiPalmOpenCitys() {
		Progress progress = new Progress(this, new IProgressCallBack() {
			@Override
			public Serializable serializable() {
				// Cast to Serializable so the list can come back in the message bundle under
				// "taxiCitys".
				return (Serializable) taxiPalmDao.queryTaxiPalmCitys();
			}
			
			@Override
			public void excute(Message msg) {
				List<City> taxiPalmCitys = (List<City>) msg.getData().getSerializable("taxiCitys");
				// A null or empty result leaves the list without an adapter, so the screen stays
				// empty and shows no message.
				if (taxiPalmCitys != null && taxiPalmCitys.size() != 0) {
					List<Map<String, Object>> listMapCity = new ArrayList<Map<String, Object>>();
					Map<String, Object> item = null;
					for (City taxiCity : taxiPalmCitys) {
						item = new HashMap<String, Object>();
						item.put("taxiCity", taxiCity);
						// Formatting with %s turns a null city name into the text "null" instead
						// of throwing.
						item.put("title", String.format("%s", taxiCity.getCityName()));
						listMapCity.add(item);
					}
					
					// Only "title" is bound, to common_list_text; the City entry stays in the map
					// for the click handler.
					SimpleAdapter adapter = new SimpleAdapter(TaxiCityActivity.this, listMapCity, R.layout.common_list_item,
							new String[] { "title" }, new int[] { R.id.common_list_text });
					mListTaxiPalmCity.setAdapter(adapter);
				}
			}
		});
		progress.showSpinnerProgress("taxiCitys");
	}
	
	
	
}
