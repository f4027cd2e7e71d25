package io.zalvania.ZalvaniaPlatform.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.leo.simplearcloader.SimpleArcDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.background_task.LoginInBackground;
import io.zalvania.ZalvaniaPlatform.background_task.LoginInBackgroundListener;
import io.zalvania.ZalvaniaPlatform.listener.RecyclerEndlessOnScrollListener;
import io.zalvania.ZalvaniaPlatform.listener.SetUpAnimationDecoratorHelper;
import io.zalvania.ZalvaniaPlatform.listener.SetUpItemTouchHelper;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedFragment extends Fragment {
	private RecyclerView 		mRecyclerView; // usado no R.layout.page
	private RecyclerAdapter 	mAdapter;
	private SwipeRefreshLayout 	mSwipeRefreshLayout; // Permite arrastar para baixo para carregar os feeds mais recentes
	private List<FeedItem> 		mFeedsList; // Lista de feeds exibidos
	private LinearLayoutManager mLinearLayoutManager;
	
	private View 				imgTopScroll; // usado no R.layout.page
	private RelativeLayout 		ly_error; // Layout de erro em R.layout.page
	private ImageView 			try_again; // Botão para tentar novamente
	
	private ArrayList<Integer> 	loadedPage; // Quando acessando o endpoint a API retorna a página, então as pagínas são acumuladas
	/**
	 * Static, so the mode is shared by every instance and outlives view recreation. 0 replaces the
	 * list, 1 prepends the newest items and 2 appends an older page. loadData reads it when
	 * building the URL and again when the response arrives.
	 */
	private static int 			flag = 0; // Podem ser 0 => padrão, 1 => carregar feeds mais recentes, 2 => carregar página anterior.
	private int 				mLoadPage = 0; // Inicia com zero e é atualizado pela API
	
	private static NewsFeedFragment 		mNewsFeedFragment; // Singleton da classe
	private static final String 			TAG = "NewsFeedFragment";
	
	/*
	 * Itens por página pedidos à API e número de itens
	 * a partir do qual o botão de voltar ao topo fica visível.
	 */
	private int 				itemsPerPage = 10;
	private int 				imgTopScrollItems = 5;

	/**
	 * Puts the next loadData back in replace mode (0).
	 */
	public static void resetFlag(){
		flag = 0;
	}
	
	/**
	 * position is ignored. Every caller gets the same instance, created on the first call after
	 * the last one was destroyed.
	 */
	public static NewsFeedFragment getInstance(int position) {
		if (mNewsFeedFragment == null){
			mNewsFeedFragment = new NewsFeedFragment();
		}
		return mNewsFeedFragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The next pager asks for a new fragment rather than this destroyed one.
		if (mNewsFeedFragment == this)
			mNewsFeedFragment = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.page, container, false);
		ly_error = (RelativeLayout) rootView.findViewById(R.id.ly_error);
		try_again = (ImageView) rootView.findViewById(R.id.try_again);
		mLinearLayoutManager = new LinearLayoutManager(getActivity());
		// Inicia a lista 
		loadedPage = new ArrayList<Integer>();
		
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		// LinearLayoutManager
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		imgTopScroll = rootView.findViewById(R.id.imgTopScroll);
		/*
		 * Recria o adapter e recarrega os dados
		 */
		try_again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh adapter drops any items already shown. Together with flag 0, this makes
				// the retry a full reload.
				mAdapter = new RecyclerAdapter(getActivity());
				mRecyclerView.setAdapter(mAdapter);
				mSwipeRefreshLayout.setRefreshing(false);
				flag = 0;
				loadData();
			}
		});
		
		/*
		 * Rola a lista de volta ao topo.
		 */
		imgTopScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mLinearLayoutManager.smoothScrollToPosition(mRecyclerView, null, 0);
			}
		});
		
		//-- Seta a lista de FEEDs
		mFeedsList = new ArrayList<>();
		
		/*
		 * Puxar para atualizar: carrega os feeds mais recentes (flag 1)
		 */
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is stopped at once, because the arc dialog shown by loadData
				// reports the progress instead.
				mSwipeRefreshLayout.setRefreshing(false);
				flag = 1;
				loadData();
			}
		});
		
		/* 
		 * Carrega páginas anteriores ao rolar e controla
		 * a visibilidade do botão de voltar ao topo.
		 */		
		mRecyclerView.setOnScrollListener(new RecyclerEndlessOnScrollListener(mLinearLayoutManager) {
			@Override
			public void onLoadMore(int current_page) {
				// Set before getNextLoadPage, so the request built in loadData uses the paged URL.
				flag = 2;
				getNextLoadPage();
				// Page numbers at or below zero are never requested. Once page 1 has been passed,
				// scrolling further loads nothing.
				if(mLoadPage > 0){
					loadData();
				}
			}

			/*
			 * Mostra o botão de topo após imgTopScrollItems itens
			 */
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		        super.onScrolled(recyclerView,dx,dy);
		        int mVisibleItemCount = mLinearLayoutManager.getChildCount();
		        int mPastVisibleItems = mLinearLayoutManager.findFirstVisibleItemPosition();
		        // Counts the items reached so far. For example, first visible 2 plus 4 visible
		        // gives 6, which is at least 5, so the button shows.
		        if ( (mPastVisibleItems + mVisibleItemCount) >= imgTopScrollItems) {
		        	imgTopScroll.setVisibility(View.VISIBLE);
		        }else{
		        	imgTopScroll.setVisibility(View.GONE);
		        }
			}
			
			/*
			 * Procura a próxima página anterior ainda não carregada
			 */
			public void getNextLoadPage() {
				// Steps back one page and skips pages already in loadedPage. For example, with
				// mLoadPage 5 and loadedPage {5, 4}, the result is 3. The recursion stops as soon
				// as the page is unseen or not above 0.
				mLoadPage--;
				if(loadedPage.contains(mLoadPage) && mLoadPage > 0){
					getNextLoadPage();
				}
			}
		});
		// Setup layout e plugin item touch helper
		mAdapter = new RecyclerAdapter(getActivity());
		mRecyclerView.setAdapter(mAdapter);
		SetUpItemTouchHelper.setUpItemTouch(getActivity(), mRecyclerView);
		SetUpAnimationDecoratorHelper.setUpAnimationDecorator(mRecyclerView);
		// Carrega os dados da rede
		loadData();
		return rootView;
	}
	/*
	 * Carrega os feeds da API; sem internet mostra o erro
	 */
	public void loadData() {
		// verifica a conexão
		if (!Util.isOnline(getActivity())) {
			Util.showMessage(getActivity(), getString(R.string.error_internet));
			setErrorLayout();
		} else {
			// oculta a mensagem de erro
			setErrorLayout(false);
			// Mostra o diálogo de carregamento
			SimpleArcDialog mDialog = new SimpleArcDialog(getActivity());
			mDialog.setConfiguration(Util.getArcConfiguration(getActivity()));
			// The dialog cannot be dismissed by the user. It is closed only in onSuccess or
			// onFailure.
			mDialog.setCancelable(false);
			mDialog.show();
			String url = "";
			// Modes 0 and 1 hit the same "last" endpoint. They differ only in how the result is
			// placed in the adapter.
			if(flag == 0){
				url = "/users/me/feed/last/" + this.itemsPerPage;
			}else if(flag == 1){
				url = "/users/me/feed/last/" + this.itemsPerPage;
			}else if(flag == 2){
				url = "/users/me/feed/" + mLoadPage + "/" + this.itemsPerPage;
			}
			RequestParams params = new RequestParams();
			String auth_token = SharedPrefsUtils.getStringPreference(getActivity(), "AUTH_TOKEN");
			
			WebService.get(url, auth_token, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					// Fecha o diálogo de progresso
					mDialog.dismiss();
					Log.v(TAG, "onSuccess: " + new String(response));
					// Se a API pedir atualização do app, para aqui
					if(response != null && AppUpgrade.isAppUpgrade(getActivity(), new String(response))){
						return;
					}
					// Tratamento da resposta
					try {
						// Resposta
						JSONObject data = new JSONObject(new String(response)).getJSONObject("data");
						// Página retornada pela API
						if(new JSONObject(new String(response)).has("page")){
							// The page the server reports replaces mLoadPage and is recorded, so
							// getNextLoadPage will not request it again.
							mLoadPage = new JSONObject(new String(response)).getInt("page");
							loadedPage.add(mLoadPage);
						}
						// Tamanho da resposta
						int recentFeedItemsLength = data.getJSONArray("items").length();
						//-- Seta a lista de FEEDs
						mFeedsList = new ArrayList<>();
						// Adiciona a lista com os dados da resposta
						for (int i = 0; i < recentFeedItemsLength; i++) {
							JSONObject jsonFeed = data.getJSONArray("items").getJSONObject(i);
							FeedItem feed = new FeedItem();
							feed.set_id(jsonFeed.optString("_id"));
							feed.setType(jsonFeed.optString("type"));
							feed.setFormat(jsonFeed.optString("format"));
							feed.setOrganization(jsonFeed.optString("organization"));
							feed.setResidue(jsonFeed.optString("residue"));
							feed.setDate(jsonFeed.optString("date"));
							feed.setData(jsonFeed.optJSONObject("data"));
							feed.setDismissable(jsonFeed.optString("dismissable"));					
							//-- Add Feed na Feed List
							mFeedsList.add(feed);
						}
						// Adiciona no início ou no final conforme a flag
						if (flag == 0) {
							NewsFeedFragment.this.mAdapter.removeAllItems();
							NewsFeedFragment.this.mAdapter.addItemAtFirst(mFeedsList);
							/*
							 * Se a primeira carga veio com menos itens que uma página,
							 * carrega também a página anterior.
							 */
							if (mFeedsList.size() < itemsPerPage && mLoadPage > 1) {
								mLoadPage--;
								flag = 2;
								loadData();
							}
						} else if (flag == 1) {
							// Mode 1 does not clear the adapter first. Items from this response
							// are put at the top of the existing list.
							NewsFeedFragment.this.mAdapter.addItemAtFirst(mFeedsList);
						} else if (flag == 2) {
							NewsFeedFragment.this.mAdapter.addItemAtLast(mFeedsList);
						}
						/*
						 * if there is no data fetched from the server.
						 */
						if (mAdapter.getItemCount() == 0) {
							Util.showMessage(getActivity(), getString(R.string.no_results_were_found));
						}
					} catch (JSONException e){
						e.printStackTrace();
						Util.showMessage(getActivity(), e.getMessage());
					}
					// Runs after every parsed or failed-to-parse response, so an empty adapter
					// shows the error view and disables swipe.
					setErrorLayout();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					mDialog.dismiss();
					Log.v(TAG, "onFailure");
					Log.v(TAG, "statusCode: " + statusCode);
					// Authentication error
					if(statusCode == 401){
						LoginInBackground.doLogin(getActivity(), new LoginInBackgroundListener() {
							@Override
							public void callback() {
								// Recarrega os dados
								loadData();
							}
						});
						
					} else {
						if(e != null){
							e.printStackTrace();
						}
						if(errorResponse != null){
							Log.v("onFailure", new String(errorResponse));
						}
						try {
							// The server error text is read from meta.error_message. Any parse
							// problem is only logged by the catch below.
							if(errorResponse != null){
								JSONObject errorResponseJSON = new JSONObject(new String(errorResponse));
								Util.showMessage(getActivity(), errorResponseJSON.getJSONObject("meta").getString("error_message"));
							} else if(e != null){
								Util.showMessage(getActivity(), e.getMessage());
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						setErrorLayout();
					}
				}
			});
		}
	}
	/*
	 * Mostra o layout de erro e desativa o refresh quando não há itens.
	 */
	public void setErrorLayout() {
		if (mAdapter.getItemCount() == 0) {
			ly_error.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setEnabled(false);
		} else {
			mSwipeRefreshLayout.setEnabled(true);
			ly_error.setVisibility(View.GONE);
		}
	}
	/**
	 * Sets the same state as setErrorLayout(), but from the argument rather than from the item
	 * count.
	 */
	public void setErrorLayout(boolean isShowError) {
		if (isShowError) {
			ly_error.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setEnabled(false);
		} else {
			mSwipeRefreshLayout.setEnabled(true);
			ly_error.setVisibility(View.GONE);
		}
	}
}
